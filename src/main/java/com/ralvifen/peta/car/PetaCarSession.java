/*
 * Car session whose first screen is always a PetaCarScreen; the starting intent is not read.
 */
package com.ralvifen.peta.car;

import android.content.Intent;

import androidx.car.app.Screen;
import androidx.car.app.Session;

public class PetaCarSession extends Session {

    @Override
    public Screen onCreateScreen(Intent intent) {
        return new PetaCarScreen(getCarContext());
    }
}
