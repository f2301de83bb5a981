/*
 * Log handler that writes error, warning, info and debug messages to a DPLogger, and writes perf
 * markers to a TLogger trace and to logcat. Metric calls build up a shared metric event that is
 * recorded on a background handler thread. Each call this handler accepts is then passed on to the
 * registered listener handlers. Trace names must appear in the static traces list, which is mapped
 * to trace ids in the constructor. setContext must be called before metric calls do anything;
 * until then they are dropped with a debug line.
 */
package com.amazon.whisperlink.core.android.log;

import amazon.profile.TLogger;
import amazon.profile.TLoggerFactory;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.dp.logger.DPLogger;
import com.amazon.whisperlink.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonLogHandler implements Log.LogHandler {
    public final static String PROGRAM_NAME = "Whisperlink";
    public final static String TURN_ON_PERF_LOGS_INTENT = "com.amazon.whisperlink.intent.action.TURN_ON_PERF_LOGS";
    public final static String TURN_OFF_PERF_LOGS_INTENT = "com.amazon.whisperlink.intent.action.TURN_OFF_PERF_LOGS";

    public static final String TAG = "AmazonLogHandler";
    private static final String WHISPERLINK = "WhisperLink";



    /**
     * this list has all of the trace events.
     */
    public static final List<String> traces = Arrays.asList(
            "Server_TransportBridge", "Tx_Time",

            "RegularCall", "Secure_RegularCall", "OneWayCall",
            "Secure_OneWayCall", "VoidCall", "Secure_VoidCall",
            "UdpOneWayCall",

            "RegistrarCallBack_ServiceAdded",
            "RegistrarCallBack_ServiceRemoved",
            "WPENCallBack_PropertiesChanged",

            "ActView_Action", "ActView_AddAct", "ActView_RemoveAct",
            "ActView_StartUpAdd", "Activity_Added_E2E", "Activity_Removed_E2E",
            "ActView_UpdateProperties", "Activity_PropertiesUpdated_E2E",

            "DevicePicker_AddToDialog", "DevicePicker_CheckAllDeviceConnectivity",
            "DevicePicker_CheckDeviceConnectivity", "DevicePicker_CustomFilter",
            "DevicePicker_ShowDialog", "DevicePicker_Sort",

            "End2EndDiscovery",

            "AvahiBrowse",

            "AvahiResolveService",

            "ExchangeServices",

            "BlueToothE2E_Discovery", "BlueTooth_Discovery_Device",

            "Device_Wakeup_Discovery",
            "DiscoveryManager_Start",
            "PlatformManager_Wakeup",
            "SubscribeToActivityChanges",
            "SearchForActivities",
            "SearchActivitiesOnAllDevices"
    );
    /**
     * Logger named after the component passed to the constructor, or "WhisperPlay" when the
     * component is null, with both log and trapz output enabled.
     */
    private final TLogger tLogger;
    /**
     * Filled once by initTracePoints in the constructor, then only read by perf under the instance
     * lock.
     */
    private final Map<String, Integer> trapzIdMapping;
    private final DPLogger dpLogger;
    /**
     * Receives forwarded calls after this handler's own output, in the order added; null listeners
     * are never stored.
     */
    private final List<Log.LogHandler> listeners = new ArrayList<Log.LogHandler>();

    /**
     * Single instance owning one HandlerThread, started when INSTANCE is first used, so metric
     * events are recorded off the caller's thread in the order they are queued.
     */
    public enum MetricsRecordHandler {
        INSTANCE;

        private final Handler metricsRecordHandler;

        private MetricsRecordHandler() {
            HandlerThread metricsRecordThread = new HandlerThread("MetricsRecordHandler");
            metricsRecordThread.start();
            metricsRecordHandler = new Handler(metricsRecordThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Reads the outer static context when the message is handled, so events queued
                    // before setContext, or while context is null, are dropped.
                    if (msg != null && context != null && msg.obj instanceof MetricEvent) {
                        AndroidMetricsFactoryImpl.getInstance(context).record((MetricEvent) msg.obj);
                    }
                }
            };
        }

        public void sendMessage(MetricEvent metricEvent) {
            // The what code 0 is never examined by handleMessage; only the event in obj matters.
            metricsRecordHandler.sendMessage(metricsRecordHandler.obtainMessage(0, metricEvent));
        }
    }

    /**
     * Shared by all instances and set through setContext; volatile so the metrics thread and
     * callers see the latest value.
     */
    public static volatile Context context;
    public static volatile MetricsFactory metricsFactory;
    private final String name;
    /**
     * Current event per instance; created lazily with PROGRAM_NAME as both program and source,
     * replaced on CREATE_METRIC_EVENT, and kept after RECORD, so later counters add to the same
     * object.
     */
    public MetricEvent metricEvent;



    public AmazonLogHandler(String name) {
        this(null, name, null);
    }

    public AmazonLogHandler(Log.LogHandler listener, String name) {
        this(listener, name, null);
    }

    public AmazonLogHandler(String name, String component) {
        this(null, name, component);
    }

    /**
     * Trace ids are resolved here through initTracePoints, so the TLogger must be usable when the
     * handler is constructed.
     */
    public AmazonLogHandler(Log.LogHandler listener, String name, String component) {
        if (listener != null) {
            listeners.add(listener);
        }
        this.name = name;

        if (component == null) {
            tLogger = TLoggerFactory.getLogger("WhisperPlay")
                    .enableLog(true).enableTrapz(true);
        } else {
            tLogger = TLoggerFactory.getLogger(component)
                    .enableLog(true).enableTrapz(true);
        }

        trapzIdMapping = new HashMap<String, Integer>();
        initTracePoints();
        dpLogger = new DPLogger(WHISPERLINK);
    }

    @Override
    public String toString() {
        return "AmazonLogHandler :" + name;
    }

    public void addListener(Log.LogHandler listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void error(final String tag, final String msg, final Throwable throwable) {
        dpLogger.error(tag, msg, throwable);
        for (Log.LogHandler listener : listeners) {
            listener.error(tag, msg, throwable);
        }
    }


    @Override
    public void warning(final String tag, final String msg, final Throwable throwable) {
        dpLogger.warn(tag, msg, throwable);
        for (Log.LogHandler listener : listeners) {
            listener.warning(tag, msg, throwable);
        }
    }

    @Override
    public void info(final String tag, final String msg, final Throwable throwable) {
        dpLogger.info(tag, msg, throwable);
        for (Log.LogHandler listener : listeners) {
            listener.info(tag, msg, throwable);
        }
    }

    @Override
    public void debug(final String tag, final String msg, final Throwable throwable) {
        dpLogger.debug(tag, msg, throwable);
        for (Log.LogHandler listener : listeners) {
            listener.debug(tag, msg, throwable);
        }
    }


    @Override
    public synchronized void perf(String tag, String traceName, String msg, Log.LogHandler.PerfIndicator perfIndicator) {
        if (traceName != null) {
            if (!trapzIdMapping.containsKey(traceName)) {
                dpLogger.error(tag, "Given trace name not found in static trace list" + traceName);
            } else {
                // A known name such as "Tx_Time" yields the id fetched from TLogger at
                // construction.
                int traceId = trapzIdMapping.get(traceName);
                // 1 marks the start of a trace, 0 its end
                int direction = Log.LogHandler.PerfIndicator.START.equals(perfIndicator) ? 1 : 0;

                tLogger.l(traceId, 0, direction);

                // to add it to logcat file.
                final StringBuffer message = new StringBuffer();
                // Builds a logcat line of the form traceName:indicator:msg, written at debug level
                // under the caller's tag.
                message.append(traceName);
                message.append(":");
                message.append(perfIndicator.toString());
                message.append(":");
                message.append(msg);

                android.util.Log.d(tag, message.toString());

                for (Log.LogHandler listener : listeners) {
                    listener.perf(tag, traceName, msg, perfIndicator);
                }
            }
        }
    }

    /**
     * Maps each of the trace names to its trapz trace id.
     */
    private void initTracePoints() {
        for (String traceName : traces) {
            // Keeps the first id if a name appears twice in traces.
            if (!trapzIdMapping.containsKey(traceName)) {
                trapzIdMapping.put(traceName, tLogger.getTraceId(traceName));
            }
        }
    }

    /**
     * Also fetches the metrics factory eagerly; metric fetches it again later if it is still null.
     */
    public static void setContext(Context ctxt) {
        context = ctxt;
        metricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
    }

    private void record(final MetricEvent metricEvent) {
        MetricsRecordHandler.INSTANCE.sendMessage(metricEvent);
    }

    @Override
    public synchronized void metric(final String tag,
                                    final String key,
                                    final Log.LogHandler.Metrics type,
                                    final double value) {
        // Each guard clears proceed and skips the rest: no context, no factory, or no default
        // event means the call is dropped and listeners are not told.
        boolean proceed = true;
        if (context == null) {
            android.util.Log.d(TAG, "Coxtext is null");
            proceed = false;
        } else {
            if (metricsFactory == null) {
                metricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
                if (metricsFactory == null) {
                    proceed = false;
                }
            }
            // Creates a default event so COUNTER, timer and RECORD calls have a target even if
            // CREATE_METRIC_EVENT was never sent.
            if (proceed && metricEvent == null) {
                metricEvent = metricsFactory.createConcurrentMetricEvent(PROGRAM_NAME, PROGRAM_NAME);
                if (metricEvent == null) {
                    proceed = false;
                }
            }
        }
        if (proceed) {
            switch (type) {
                case CREATE_METRIC_EVENT:
                    // Replaces the current event with a fresh one whose source is the tag;
                    // counters and timers on the old event are no longer reachable from this
                    // handler.
                    metricEvent = metricsFactory.createConcurrentMetricEvent(PROGRAM_NAME, tag);
                    break;
                case COUNTER:
                    // For example, two COUNTER calls with key "x" and value 1.0 add 2.0 to "x" on
                    // the current event.
                    metricEvent.incrementCounter(key, value);
                    break;
                case START_TIMER:
                    metricEvent.startTimer(key);
                    break;
                case STOP_TIMER:
                    metricEvent.stopTimer(key);
                    break;
                case REMOVE_TIMER:
                    metricEvent.removeTimer(key);
                    break;
                case RECORD:
                    // Only queues the event for the background thread; metricEvent is not cleared
                    // here.
                    record(metricEvent);
                    break;
                default:
                    proceed = false;
                    break;
            }
            // Listeners see only calls that passed the checks and matched a known type.
            if (proceed) {
                for (Log.LogHandler listener : listeners) {
                    listener.metric(tag, key, type, value);
                }
            }
        }
    }


}
