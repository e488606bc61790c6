/*
 * Supplies the base widget provider with this provider's own class and the random widget's shared
 * updater.
 */
package com.valdelor.diary.widget.random;

import app.solneza.BaseWidgetProvider;
import app.solneza.WidgetUpdater;
import app.widget.random.RandomSolneZaUpdater;

public final class RandomWidgetProvider extends BaseWidgetProvider {

    @Override
    public Class<?> getWidgetClass() {
        return RandomWidgetProvider.class;
    }

    @Override
    public WidgetUpdater getUpdater() {
        // Returns the same static instance on every call.
        return RandomSolneZaUpdater.instance;
    }
}
