/*
 * Keeps an in-memory registry of activities, grouped first by the source device's UUID and then by
 * activity key, with each Device object stored alongside. Every change is broadcast to Observers
 * as an ActivityNotification. Visibility is decided per requester by ActivityHolder. In private
 * mode only the local device sees anything. Otherwise a PRIVATE activity with a modifier is seen
 * only by that modifier. registerActivity, deregisterActivity, activityDevicesModified,
 * modifyAccessLevel and setIsInPrivateMode change state and notify, while getActivities and
 * isActivityVisible read through the visibility filter. Each notifyObservers is preceded by
 * setChanged, because Observable delivers nothing unless the changed flag is set.
 */
package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.AccessLevelChangeCode;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityStore extends Observable {
    private static final String TAG = "ActivityStore";
    /**
     * The outer map is concurrent, but each inner per-device map is a plain HashMap.
     * deregisterActivity removes an inner map once it becomes empty.
     */
    Map<String, Map<BasicActivityKey, ActivityHolder>> deviceActivityStore = new ConcurrentHashMap<String, Map<BasicActivityKey, ActivityHolder>>();
    /**
     * An entry is written only when a device's inner map is first created, and deregisterActivity
     * never removes it.
     */
    Map<String, Device> deviceStore = new ConcurrentHashMap<String, Device>();
    /**
     * When null, getLocalDevice falls back to WhisperLinkUtil.getLocalDevice(false) on every call.
     */
    Device localDevice = null;
    /**
     * Read by ActivityHolder.isActivityVisible through the singleton rather than through the
     * holder's own store.
     */
    boolean isInPrivateMode = false;

    /**
     * Pairs an activity with the device that last set its access level. registerActivity uses the
     * local device as that modifier, and modifyAccessLevel sets it to the requester.
     */
    public static class ActivityHolder {
        private final WPActivity activity;
        private Device accessLevelModifier;

        public ActivityHolder(WPActivity activity, Device accessLevelModifier) {
            if (activity == null) {
                throw new IllegalArgumentException("Activity description cannot be null");
            }
            this.activity = activity;
            this.accessLevelModifier = accessLevelModifier;
        }

        public WPActivity getActivity() {
            return activity;
        }

        public Device getAccessLevelModifier() {
            return accessLevelModifier;
        }

        public void setAccessLevelModifier(Device modifier) {
            this.accessLevelModifier = modifier;
        }

        /**
         * If we are in private mode, only the local device can see activities.
         * <p/>
         * Otherwise a private activity with an access level modifier is only visible to
         * the device that set the access level.
         */
        public boolean isActivityVisible(Device requester) {
            // Starts as true, so an activity is hidden only when one of the checks below says so.
            boolean visible = true;
            Log.debug(TAG, "Access level modifier :" + WhisperLinkUtil.printDeviceUuid(accessLevelModifier) + ": requester :" + WhisperLinkUtil.printDeviceUuid(requester));
            // We are in private mode
            if (ActivityStore.getSingletonInstance().isInPrivateMode()) {
                Log.debug(TAG, "In Private Mode :" + WhisperLinkUtil.printDeviceUuid(requester) + ": local :"
                        + WhisperLinkUtil.printDeviceUuid(ActivityStore.getSingletonInstance().getLocalDevice()));
                // A null requester is always hidden in private mode; any other requester must have
                // the same UUID as the local device.
                if (requester == null || !ActivityStore.getSingletonInstance().getLocalDevice().getUuid().equals(requester.getUuid())) {
                    visible = false;
                }
            }
            // We are not in private mode
            else {
                if (ActivityAccessLevel.PRIVATE.equals(activity.accessLevel)) {
                    // Example: a PRIVATE activity whose modifier is device A is visible to A and
                    // hidden from B and from a null requester. With a null modifier it is visible
                    // to everyone, and with a modifier whose UUID is null it is hidden from
                    // everyone.
                    if (accessLevelModifier != null && (requester == null || accessLevelModifier.getUuid() == null
                            || !accessLevelModifier.getUuid().equals(requester.getUuid()))) {
                        visible = false;
                    }
                }
            }
            return visible;
        }

        @Override
        public String toString() {
            return "ActivityHolder [[Activity :" + activity + "] [" +
                    "Access Level Modifier :" + WhisperLinkUtil.printDeviceUuid(accessLevelModifier) + "]]";
        }
    }

    /**
     * The holder class creates INSTANCE on first use, and JVM class initialization makes that
     * creation thread-safe.
     */
    public static ActivityStore getSingletonInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setIsInPrivateMode(boolean isInPrivateMode) {
        Log.debug(TAG, "Changing private mode from :" + this.isInPrivateMode + ": to :" + isInPrivateMode);
        // When mode is turned off, the flag is cleared before notifying; when turned on, it is set
        // only after the loop. Either way, the flag reads false while observers run.
        if (this.isInPrivateMode != isInPrivateMode) {
            if (!isInPrivateMode) {
                this.isInPrivateMode = isInPrivateMode;
            }
            // This local variable shadows the field and becomes the modifier of every notification
            // holder built below.
            Device localDevice = getLocalDevice();
            for (String uuid : deviceActivityStore.keySet()) {
                Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(uuid);
                for (Map.Entry<BasicActivityKey, ActivityHolder> entry : activityStore.entrySet()) {
                    ActivityHolder activityHolder = entry.getValue();
                    // Activities already PRIVATE with the local device as modifier are skipped,
                    // since other devices already cannot see them.
                    if (ActivityAccessLevel.PRIVATE.equals(activityHolder.getActivity().getAccessLevel())
                            && activityHolder.getAccessLevelModifier() != null
                            && getLocalDevice().getUuid().equals(activityHolder.getAccessLevelModifier().getUuid())) {
                        continue;
                    }
                    // This copy carries PRIVATE and the local modifier, but it is used only when
                    // entering private mode. The stored holder itself is never changed here.
                    WPActivity activityForNotification = new WPActivity(activityHolder.getActivity());
                    activityForNotification.setAccessLevel(ActivityAccessLevel.PRIVATE);
                    ActivityHolder holder = new ActivityHolder(activityForNotification, localDevice);
                    setChanged();
                    if (isInPrivateMode) {
                        notifyObservers(new ActivityNotification(ActivityNotification.NotificationType.ACCESS_LEVEL_CHANGED,
                                holder, deviceStore.get(uuid)));
                    } else {
                        // Leaving private mode announces the stored activity again as added, with
                        // its real access level.
                        notifyObservers(new ActivityNotification(ActivityNotification.NotificationType.ACTIVITY_ADDED,
                                activityHolder.getActivity(), deviceStore.get(uuid)));
                    }
                }
            }
            if (isInPrivateMode) {
                this.isInPrivateMode = isInPrivateMode;
            }
        }
    }

    public boolean isInPrivateMode() {
        return isInPrivateMode;
    }

    private Device getLocalDevice() {
        return localDevice != null ? localDevice : WhisperLinkUtil.getLocalDevice(false);
    }

    public void registerActivity(Device sourceDevice, WPActivity activity) {
        // A null Device throws IllegalArgumentException here. The other public methods instead
        // throw NullPointerException from getUuid on a null sourceDevice.
        if (activity == null || activity.key == null
                || activity.type == null || sourceDevice == null || sourceDevice.getUuid() == null) {
            throw new IllegalArgumentException("Null values are not allowed for activity description, key and type or device and it's UUID");
        }
        // Creating the device if not already in store
        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            deviceActivityStore.put(sourceDevice.getUuid(), new HashMap<BasicActivityKey, ActivityHolder>());
            deviceStore.put(sourceDevice.getUuid(), sourceDevice);
        }
        Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
        // Adding the activity to the device
        activityStore.put(activity.getKey(), new ActivityHolder(activity, getLocalDevice()));
        // Activity properties mirror the wpen properties of the activity.
        activity.properties = PubSubTracker.getSingletonInstance().getPropertiesForPublisher(sourceDevice,
                WhisperLinkUtil.getWPENId(activity.key.serviceId, activity.key.activityId));
        setChanged();
        notifyObservers(new ActivityNotification(ActivityNotification.NotificationType.ACTIVITY_ADDED,
                activity, sourceDevice));
    }

    public void deregisterActivity(Device sourceDevice, BasicActivityKey key) {
        if (key == null) {
            throw new IllegalArgumentException("Null value is not allowed for key");
        }
        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            Log.error(TAG, "Activity " + key + "not present in the device " + WhisperLinkUtil.printDeviceUuid(sourceDevice) + " anymore");
        } else {
            Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
            if (activityStore.containsKey(key)) {
                // Observable delivers synchronously, so observers run while the activity is still
                // in the store. Removal happens only after they return.
                setChanged();
                notifyObservers(new ActivityNotification(ActivityNotification.NotificationType.ACTIVITY_REMOVED,
                        key, sourceDevice));
                activityStore.remove(key);
                // Dropping the empty map keeps the device out of getActivities results.
                if (activityStore.isEmpty()) {
                    deviceActivityStore.remove(sourceDevice.getUuid());
                }
            }
        }
    }

    /**
     * Every stored device gets an entry, with an empty list when nothing is visible to the
     * requester. getCurrentActivities skips such entries.
     */
    public Map<Device, List<WPActivity>> getActivities(Device requester) {
        Map<Device, List<WPActivity>> deviceActivities = new HashMap<Device, List<WPActivity>>();
        for (String uuid : deviceActivityStore.keySet()) {
            List<WPActivity> activities = new ArrayList<WPActivity>();
            Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(uuid);
            Set<BasicActivityKey> keySet = activityStore.keySet();
            if (keySet == null) {
                deviceActivities = null;
                break;
            }
            Log.debug(TAG, "# activities present :" + keySet.size());
            for (BasicActivityKey key : keySet) {
                Log.debug(TAG, "Looking at activity :" + key);
                ActivityHolder activityHolder = activityStore.get(key);
                if (activityHolder.isActivityVisible(requester)) {
                    Log.debug(TAG, "Activity is visible to requester :");
                    WPActivity activity = activityHolder.getActivity();
                    // Refreshing the properties so that the caller gets the
                    // latest version of them.
                    activity.properties = PubSubTracker.getSingletonInstance().getPropertiesForPublisher(deviceStore.get(uuid),
                            WhisperLinkUtil.getWPENId(key.serviceId, key.activityId));
                    activities.add(activity);
                }
            }
            deviceActivities.put(deviceStore.get(uuid), activities);
        }
        return deviceActivities;
    }

    public void activityDevicesModified(Device sourceDevice, BasicActivityKey key, List<Device> devices) {
        if (key == null) {
            throw new IllegalArgumentException("Null value is not allowed for key");
        }
        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            Log.error(TAG, "Activity " + key + "not present in the device " + WhisperLinkUtil.printDeviceUuid(sourceDevice) + " anymore");
        } else {
            Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
            if (activityStore.containsKey(key)) {
                ActivityHolder holder = activityStore.get(key);
                // The stored activity is changed in place before observers are told. An unknown
                // device is logged and an unknown key is ignored, and neither sends a
                // notification.
                holder.getActivity().devicesInvolved = devices;
                setChanged();
                notifyObservers(new ActivityNotification(ActivityNotification.NotificationType.DEVICES_INVOLVED_MODIFIED,
                        holder.getActivity(), sourceDevice));
            }
        }
    }

    public AccessLevelChangeCode modifyAccessLevel(Device requester, Device sourceDevice, BasicActivityKey key, ActivityAccessLevel newAccessLevel) {
        // Example: B cannot change a PUBLIC activity that A made PRIVATE, because it is hidden
        // from B, so B gets FAILURE_NO_PERMISSION_TO_MODIFY. If A later sets it to PUBLIC, the old
        // level is PRIVATE and observers get ACTIVITY_ADDED.
        AccessLevelChangeCode code;
        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            Log.error(TAG, "Activity " + key + "not present in the device " + WhisperLinkUtil.printDeviceUuid(sourceDevice) + " anymore");
            code = AccessLevelChangeCode.FAILURE_ACTIVITY_NOT_PRESENT;
        } else {
            Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
            ActivityHolder activityHolder = activityStore.get(key);
            if (activityHolder == null) {
                code = AccessLevelChangeCode.FAILURE_ACTIVITY_NOT_PRESENT;
            } else if (activityHolder.isActivityVisible(requester)) {
                ActivityAccessLevel oldAccessLevel = activityHolder.getActivity().getAccessLevel();
                // Ignoring the request if the old and new access levels are the
                // same.
                if (oldAccessLevel != null && oldAccessLevel.equals(newAccessLevel)) {
                    code = AccessLevelChangeCode.SUCCESS;
                } else {
                    WPActivity activityForNotification = new WPActivity(activityHolder.getActivity());
                    activityForNotification.setAccessLevel(newAccessLevel);
                    // The notification holder carries the requester as modifier, matching what the
                    // stored holder will hold after the update below.
                    ActivityHolder holder = new ActivityHolder(activityForNotification, requester);
                    setChanged();
                    ActivityNotification.NotificationType notType;
                    if (ActivityAccessLevel.PRIVATE.equals(oldAccessLevel)) {
                        notType = ActivityNotification.NotificationType.ACTIVITY_ADDED;
                        WPActivity activity = holder.getActivity();
                        activity.properties = PubSubTracker.getSingletonInstance().getPropertiesForPublisher(sourceDevice,
                                WhisperLinkUtil.getWPENId(activity.key.serviceId, activity.key.activityId));
                        notifyObservers(new ActivityNotification(notType, activity, sourceDevice));
                    } else {
                        notType = ActivityNotification.NotificationType.ACCESS_LEVEL_CHANGED;
                        notifyObservers(new ActivityNotification(notType, holder, sourceDevice));
                    }
                    // The store is updated only after observers return, so during notification
                    // they still see the old level and modifier.
                    activityHolder.getActivity().setAccessLevel(newAccessLevel);
                    activityHolder.setAccessLevelModifier(requester);
                    code = AccessLevelChangeCode.SUCCESS;
                }
            } else {
                code = AccessLevelChangeCode.FAILURE_NO_PERMISSION_TO_MODIFY;
            }
        }
        return code;
    }

    /**
     * Returns the activity key found in the device store if found.
     */
    public BasicActivityKey getActivityKeyFromWPENId(Device sourceDevice, String wpenId) {
        // Returns null for a null id or an unknown source device. If the parsed key is stored,
        // that key is returned as is; otherwise a matching stored key is returned, or null when
        // none matches.
        BasicActivityKey key;
        if (wpenId == null) {
            key = null;
        } else {
            key = WhisperLinkUtil.getActivityKeyFromWPENId(wpenId);
            if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
                Log.error(TAG, "Activity " + key + "not present in the device " + WhisperLinkUtil.printDeviceUuid(sourceDevice) + " anymore");
                key = null;
            } else {
                Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
                if (!activityStore.containsKey(key)) {
                    BasicActivityKey wpenKey = key;
                    key = null;
                    // Falling back to a stored key with equal service and activity ids.
                    for (BasicActivityKey activityKey : activityStore.keySet()) {
                        // A parsed key with a null serviceId never matches, whereas two null
                        // activityIds do count as equal.
                        if (wpenKey.serviceId != null && wpenKey.serviceId.equals(activityKey.serviceId)) {
                            if ((wpenKey.activityId != null && wpenKey.activityId.equals(activityKey.activityId))
                                    || (wpenKey.activityId == null && activityKey.activityId == null)) {
                                key = activityKey;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return key;
    }

    public boolean isActivityVisible(Device requester, Device sourceDevice, BasicActivityKey activityKey) {
        // Stays false for an unknown device or key, and each of those cases is logged.
        boolean visible = false;
        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            Log.error(TAG, "Activity " + activityKey + " not present in the device " + WhisperLinkUtil.printDeviceUuid(sourceDevice) + " anymore");
        } else {
            Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
            ActivityHolder activityHolder = activityStore.get(activityKey);
            if (activityHolder == null) {
                Log.error(TAG, "Activity " + activityKey + " is not being tracked");
            } else if (activityHolder.isActivityVisible(requester)) {
                visible = true;
            }
        }
        return visible;
    }

    private static class SingletonHolder {
        public static final ActivityStore INSTANCE = new ActivityStore();
    }

    /**
     * Package-private constructor. A store built with it shares the singleton's private-mode flag
     * through ActivityHolder.isActivityVisible.
     */
    ActivityStore() {
    }
}
