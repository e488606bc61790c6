/*
 * Hands the base widget provider the two values it asks for: this class and the shared "that day"
 * updater instance.
 */
package com.valdelor.diary.widget.thatday;

import app.solneza.BaseWidgetProvider;
import app.solneza.WidgetUpdater;
import app.widget.thatday.ThatDaySolneZaUpdater;

public final class ThatDayWidgetProvider extends BaseWidgetProvider {

    @Override
    public Class<?> getWidgetClass() {
        return ThatDayWidgetProvider.class;
    }

    @Override
    public WidgetUpdater getUpdater() {
        return ThatDaySolneZaUpdater.instance;
    }
}
