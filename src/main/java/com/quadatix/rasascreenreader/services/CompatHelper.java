/*
 * Static, stateless wrappers that each pass their arguments straight to one Android framework
 * call: view inspection, saving styled attributes, starting a foreground service, and binding a
 * service with an executor. The helper adds no checks of its own.
 */
package com.quadatix.rasascreenreader.services;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.inspector.InspectionCompanion;
import android.view.inspector.PropertyMapper;

import androidx.viewpager2.widget.ViewPager2;

import java.util.concurrent.Executor;

public abstract class CompatHelper {
    /**
     * Registers an int property named iconPadding with the mapper, using paddingValueId as the
     * attribute id, and returns the property id the mapper assigns.
     */
    public static int mapIconPadding(PropertyMapper propertyMapper, int paddingValueId) {
        return propertyMapper.mapInt("iconPadding", paddingValueId);
    }

    public static InspectionCompanion.UninitializedPropertyMapException createUninitializedPropertyMapException() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    public static void saveViewPagerAttributes(ViewPager2 viewPager, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray) {

        // Both the default style attribute and the default style resource are passed as 0, so the
        // saved data records no default style.
        viewPager.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, 0, 0);
    }

    public static void startForegroundWithType(NotificationReaderService service, Notification notification) {
        // Uses the fixed notification id 4001 and the data-sync foreground type. A later
        // startForeground or notify with the same id replaces this notification.
        service.startForeground(4001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public static boolean bindServiceWithExecutor(Context androidContext, Intent serviceIntent, ServiceConnection connection, Executor executor) {
        // The flag set is passed through unchanged. Connection callbacks are delivered on the
        // given executor, not the main thread.
        int bindFlags = 4225;
        return androidContext.bindService(serviceIntent, bindFlags, executor, connection);
    }
}
