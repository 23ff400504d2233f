/*
 * Car app service the host binds to; every new session is a PetaCarSession.
 */
package com.ralvifen.peta.car;

import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

public class PetaCarAppService extends CarAppService {

    @Override
    public Session onCreateSession() {
        return new PetaCarSession();
    }

    @Override
    public HostValidator createHostValidator() {
        // Accepts any connecting host without validating it.
        return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    }
}
