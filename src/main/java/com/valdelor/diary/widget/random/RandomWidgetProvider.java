package com.valdelor.diary.widget.random;

import app.solneza.BaseWidgetProvider;
import app.solneza.WidgetProvider;
import app.widget.random.RandomSolneZaUpdater;

public final class RandomWidgetProvider extends BaseWidgetProvider {

    @Override
    public Class<?> getWidgetClass() {
        return RandomWidgetProvider.class;
    }

    @Override
    public WidgetProvider getUpdater() {
        return RandomSolneZaUpdater.instance;
    }
}
