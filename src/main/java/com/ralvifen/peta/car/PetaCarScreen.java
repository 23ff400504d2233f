package com.ralvifen.peta.car;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MessageInfo;
import androidx.car.app.navigation.model.NavigationTemplate;

public class PetaCarScreen extends Screen {

    public PetaCarScreen(CarContext carContext) {
        super(carContext);
    }

    @Override
    public Template onGetTemplate() {
        MessageInfo message = new MessageInfo.Builder("Peta Android Auto berjaya disambungkan. Navigasi sedang disediakan.")
                .build();

        // The template holds a fixed message as its navigation info, and the smallest action strip
        // that NavigationTemplate requires. The screen never calls invalidate(), so the host keeps
        // showing this text.
        return new NavigationTemplate.Builder()
                .setNavigationInfo(message)
                .setActionStrip(new ActionStrip.Builder().addAction(Action.APP_ICON).build())
                .build();
    }
}
