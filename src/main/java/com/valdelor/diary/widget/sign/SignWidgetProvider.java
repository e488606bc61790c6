/*
 * Connects the base widget provider to the sign widget by returning this class and the sign
 * updater's shared static instance.
 */
package com.valdelor.diary.widget.sign;

import app.solneza.BaseWidgetProvider;
import app.solneza.WidgetUpdater;
import signwidget.SignSolneZaUpdater;

public final class SignWidgetProvider extends BaseWidgetProvider {

    @Override
    public Class<?> getWidgetClass() {
        return SignWidgetProvider.class;
    }

    @Override
    public WidgetUpdater getUpdater() {
       return SignSolneZaUpdater.instance;
    }
}
