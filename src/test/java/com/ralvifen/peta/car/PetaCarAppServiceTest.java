package com.ralvifen.peta.car;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.car.app.Session;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.lifecycle.Lifecycle;
import androidx.car.app.ScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PetaCarAppServiceTest {

    @Test
    public void sesiPertamaMenunjukkanMesejNavigasi() {
        Session sesi = new PetaCarAppService().onCreateSession();
        TestCarContext kereta = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        new SessionController(sesi, kereta, new Intent()).moveToState(Lifecycle.State.CREATED);

        NavigationTemplate t = (NavigationTemplate) kereta.getCarService(ScreenManager.class)
                .getTop().onGetTemplate();
        assertEquals("Peta Android Auto berjaya disambungkan. Navigasi sedang disediakan.",
                ((MessageInfo) t.getNavigationInfo()).getTitle().toString());
    }
}
