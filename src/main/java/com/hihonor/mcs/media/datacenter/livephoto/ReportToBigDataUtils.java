/*
 * Sends live-photo analytics events to a content provider without blocking the caller. Each report
 * method builds a JSON object that holds the calling package, puts its text into a Bundle under
 * "eventMsg", and invokes the provider's "REPORT_DATA" call with a name as the argument. The work
 * runs as tasks on one shared single-thread executor, so events go out one at a time in the order
 * they were submitted, and any failure is only logged.
 */
package com.hihonor.mcs.media.datacenter.livephoto;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ReportToBigDataUtils {
    /**
     * Both report methods share this executor, so two events are never sent at the same time.
     * Nothing in this class shuts it down.
     */
    private static final ExecutorService SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();

    private static final String TAG = "MDC_ReportToBigDataUtils";

    private ReportToBigDataUtils() {

    }

    /**
     * live photo数量埋点
     *
     * @param context 上下文
     * @param methodName 调用接口名
     * @param count 结果总数
     */
    public static void reportIsLive(Context context, String methodName, int count) {
        // A null context returns at once and nothing is queued, so the task below can safely call
        // context methods.
        if (context == null) {
            return;
        }
        // The context, count and method name are captured by the lambda and used later on the
        // worker thread, so the context must still be usable when the task runs.
        SINGLE_THREAD_EXECUTOR.execute(() -> {
            try {
                JSONObject eventMsg = new JSONObject();
                eventMsg.put("callingAppPkg", context.getPackageName());
                eventMsg.put("count", count);
                Bundle extras = new Bundle();
                extras.putString("eventMsg", eventMsg.toString());
                context.getContentResolver().call(Constants.BASE_URI, "REPORT_DATA",
                    methodName, extras);
            } catch (Exception e) {
                // Any exception, from building the JSON or from the provider call, is logged and
                // dropped. The caller has already returned and never sees it.
                Log.e(TAG, "call error:" + e.getMessage());
            }
        });
    }

    /**
     * live photo元数据埋点
     *
     * @param context 上下文
     * @param apiName 上报调用的参数
     * @param methodName 接口名称
     * @param livePhoto live photo对象
     */
    public static void reportMetaData(Context context, String apiName, String methodName,
        LivePhoto livePhoto) {
        if (context == null) {
            return;
        }
        SINGLE_THREAD_EXECUTOR.execute(() -> {
            try {
                JSONObject eventMsg = new JSONObject();
                eventMsg.put("callingAppPkg", context.getPackageName());
                // Without a live photo the event carries only the package and the interface name.
                // With one, its start and duration are added.
                if (livePhoto != null) {
                    eventMsg.put("liveStart", livePhoto.getStart());
                    eventMsg.put("liveDuration", livePhoto.getDuration());
                }
                eventMsg.put("interfaceName", methodName);
                Bundle extras = new Bundle();
                extras.putString("eventMsg", eventMsg.toString());
                // Here the API name is the call argument, while the method name travels inside the
                // JSON as "interfaceName".
                context.getContentResolver().call(Constants.BASE_URI, "REPORT_DATA",
                    apiName, extras);
            } catch (Exception e) {
                Log.e(TAG, "reportMetaData error:" + e.getMessage());
            }
        });
    }
}
