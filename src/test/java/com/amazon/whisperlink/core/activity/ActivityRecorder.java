/*
 * Records each ActivityProviderCallback call it serves as a short string in one synchronized list.
 * Tests poll that list with got() or compare it whole. serve starts a default server for the
 * recorder, then keeps a deep copy of its registered DeviceCallback. For a remote recorder only
 * the copy's device is replaced by the core's inet device, so calls made with it count as another
 * device's. activity and key build PUBLIC "media" activities under one fixed package, which differ
 * only by id.
 */
package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProviderCallback;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ActivityProviderCallback served in this process, recording what it is told as
 * "found a", "added a", "removed a" or "level a PRIVATE" (a being the activity id).
 */
public class ActivityRecorder extends DefaultCallback implements ActivityProviderCallback.Iface {
    /**
     * Callback calls arrive on server threads while the test thread reads, hence the synchronized
     * wrapper; it is package-private so tests can compare it, or parts of it, directly.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private DeviceCallback callback;

    /**
     * Serves the recorder; remote: as seen from another device, whose calls go over inet.
     */
    static ActivityRecorder serve(boolean remote) throws Exception {
        ActivityRecorder recorder = new ActivityRecorder();
        WhisperLinkUtil.createDefaultServer(recorder).start();
        // Works on a deep copy, so replacing its device leaves the recorder's registered callback
        // as it was.
        recorder.callback = recorder.getRegisteredCallback().deepCopy();
        if (remote) {
            // Only the claimed device changes; notifications still reach this process's server.
            recorder.callback.setDevice(CoreTestSupport.coreViaInet());
        }
        return recorder;
    }

    DeviceCallback callback() {
        return callback;
    }

    boolean got(String event) {
        return events.contains(event);
    }

    static WPActivity activity(String id) {
        // Each test activity starts PUBLIC with type "media".
        return new WPActivity(key(id), "media", ActivityAccessLevel.PUBLIC);
    }

    static BasicActivityKey key(String id) {
        // Every key shares this package, so two keys differ only by activity id.
        return new BasicActivityKey("com.example.player").setActivityId(id);
    }

    @Override
    public void activitiesFound(Device sourceDevice, List<WPActivity> activities) {
        // A search result with two activities adds two events, "found a" then "found b", in list
        // order.
        for (WPActivity activity : activities) {
            events.add("found " + activity.getKey().getActivityId());
        }
    }

    @Override
    public void activityAdded(Device sourceDevice, WPActivity activity) {
        events.add("added " + activity.getKey().getActivityId());
    }

    @Override
    public void activityRemoved(Device sourceDevice, BasicActivityKey key) {
        events.add("removed " + key.getActivityId());
    }

    @Override
    public void activityAccessLevelChanged(Device sourceDevice, WPActivity activity, Device modifier) {
        // The level is appended by its enum name, as in "level a PRIVATE".
        events.add("level " + activity.getKey().getActivityId() + " " + activity.getAccessLevel());
    }

    @Override
    public void activityDevicesModified(Device sourceDevice, BasicActivityKey key, List<Device> devices) {
        // Only the number of devices is kept, as in "devices b 1".
        events.add("devices " + key.getActivityId() + " " + devices.size());
    }

    @Override
    public TProcessor createProcessor() {
        return new ActivityProviderCallback.Processor<ActivityRecorder>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }
}
