/*
 * Reads an app's whisperplay XML configuration into two lists: service descriptions and DIAL
 * application descriptions, each of which can later launch the configured package. processConfigs
 * stores the context and package name, which the inner description classes read when started, so
 * it must run before any startService or getApplicationId call. It then parses the document and
 * closes the parser. Entries without an id are dropped, and unknown tags are logged and skipped
 * along with their content. A ServiceDescription turns its enum lists into bitfields on a
 * Description, while a DialApplicationDescription launches with an optional parameter and an
 * optional history broadcast.
 */
package com.amazon.whisperlink.core.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.LazyDialStartable;
import com.amazon.whisperlink.internal.LazyStartableDescription;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WhisperlinkConfig {
    private static final String TAG = "WhisperlinkConfig";

    private Context baseContext;
    private String targetPackage;
    /**
     * Filled by parseXML in document order; a second processConfigs call appends to these lists
     * and does not clear them.
     */
    List<ServiceDescription> services = new LinkedList<ServiceDescription>();
    List<DialApplicationDescription> dialServices = new LinkedList<DialApplicationDescription>();

    /**
     * Extra key that tells history broadcast receivers which package was launched.
     */
    public static final String HISTORY_PACKAGE_EXTRA_PARAMETER = "com.amazon.extra.DIAL_PACKAGE";
    /**
     * Extra key that carries the optional launch parameter on both the launch intent and the
     * history intent.
     */
    public static final String LAUNCH_INTENT_EXTRA_PARAMETER = "com.amazon.extra.DIAL_PARAM";
    /**
     * A DIAL-launchable entry whose id comes from the dialid tag; action, if set, is an intent
     * action used to launch the package.
     */
    public class DialApplicationDescription implements LazyDialStartable {
        String dialId;
        String action;
        String info;

        @Override
        public void startService() {
            // With no parameter, no parameter extra is added to either intent.
            startService(null);
        }

        @Override
        public void startService(String parameter) {
            Intent historyIntent = null;
            Intent startServiceIntent;
            // Optional history broadcast, configured through the platform properties
            String histAction = (String) PlatformCoreManager.getPlatform().getProperties().get("history.intent.action");
            String histCat = (String) PlatformCoreManager.getPlatform().getProperties().get("history.intent.category");
            // A null action falls back to the package's launcher intent and throws
            // ActivityNotFoundException when the package has none; otherwise an intent with that
            // action is sent, limited to the package.
            if (action == null) {
                Log.info(TAG, "Launching " + targetPackage + " with default launch intent");
                startServiceIntent = baseContext.getPackageManager().getLaunchIntentForPackage(targetPackage);
                if (startServiceIntent == null) {
                    throw new ActivityNotFoundException("No launch intent for " + targetPackage);
                }
            }
            else {
                Log.info(TAG, "Launching " + targetPackage + " with custom action launch " + action);
                startServiceIntent = new Intent(action);
                // NEW_TASK is required for starting an activity from a context that is not an
                // activity.
                startServiceIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                startServiceIntent.setPackage(targetPackage);
            }
            // Null and empty parameters are treated alike here, but the history intent below
            // checks only for null: with parameter "" the launch intent has no extra while the
            // history intent carries "".
            if (!StringUtil.isEmpty(parameter)) {
                startServiceIntent.putExtra(LAUNCH_INTENT_EXTRA_PARAMETER, parameter);
            }

            if (!StringUtil.isEmpty(histAction)) {
                Log.info(TAG, "Building history intent " + histAction);
                historyIntent = new Intent(histAction);
                if (!StringUtil.isEmpty(histCat))
                {
                    historyIntent.addCategory(histCat);
                }
                historyIntent.putExtra(HISTORY_PACKAGE_EXTRA_PARAMETER, targetPackage);
                if (parameter != null)
                {
                    historyIntent.putExtra(LAUNCH_INTENT_EXTRA_PARAMETER, parameter);
                }
            }
            // The activity is started before the broadcast, so if startActivity throws, no history
            // intent is sent.
            baseContext.startActivity(startServiceIntent);
            if (historyIntent != null)
            {
                Log.debug(TAG, "Broadcasting history intent " + histAction + " " + histCat);
                baseContext.sendBroadcast(historyIntent);
            }
        }

        @Override
        public String getApplicationId() {
            return targetPackage;
        }

        @Override
        public String getId() {
            return dialId;
        }

        @Override
        public String getOptionalStatusInfo() {
            return info;
        }
    }

    /**
     * A service entry that needs a non-null sid; the enum lists may repeat values because each
     * matching XML element adds one entry.
     */
    public class ServiceDescription implements LazyStartableDescription {
        String sid;
        List<AccessLevel> accessLevels = new ArrayList<AccessLevel>();
        List<Security> security = new ArrayList<Security>();
        List<Flags> flags = new ArrayList<Flags>();

        // Launch data - either the Activity action OR service
        String action = null;
        String service = null;

        @Override
        public Description getDescription() {
            Description description = new Description();
            description.setSid(sid);
            // An empty list leaves that field unset on the Description instead of setting it to an
            // empty bitfield; each non-empty list is passed as an array to newBitfield.
            if (accessLevels.size() != 0) {
                description.setAccessLevel(ThriftEnumBitFieldUtil.newBitfield(accessLevels.toArray(new AccessLevel[accessLevels
                        .size()])));
            }
            if (security.size() != 0) {
                description.setSecurity(ThriftEnumBitFieldUtil.newBitfield(security.toArray(new Security[security.size()])));
            }
            if (flags.size() != 0) {
                description.setFlags(ThriftEnumBitFieldUtil.newBitfield(flags.toArray(new Flags[flags.size()])));
            }
            return description;
        }


        @Override
        public String getApplicationId() {
            return targetPackage;
        }

        @Override
        public void startService() {
            // Launch order: with neither value, the package's launcher intent is used; an action
            // starts an activity; only when action is null is service started. If both are set,
            // the activity launches and service is ignored.
            if ((action == null) && (service == null)) {
                Log.info(TAG, "Launching " + targetPackage + "with default launch intent");
                Intent startServiceIntent = baseContext.getPackageManager().getLaunchIntentForPackage(targetPackage);
                if (startServiceIntent == null) {
                    throw new ActivityNotFoundException("No launch intent for " + targetPackage);
                }
                baseContext.startActivity(startServiceIntent);
            }
            else if (action != null) {
                Log.info(TAG, "Launching " + targetPackage + "with custom action launch " + action);
                Intent startServiceIntent = new Intent();
                startServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Here action is used as a class name inside targetPackage, unlike the DIAL path,
                // where it is an intent action.
                startServiceIntent.setClassName(targetPackage, action);
                baseContext.startActivity(startServiceIntent);
            }
            else {
                Log.info(TAG, "Launching " + targetPackage + "with custom service launch " + service);
                Intent startServiceIntent = new Intent();
                startServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startServiceIntent.setClassName(targetPackage, service);
                baseContext.startService(startServiceIntent);
            }
        }
    }

    public void processConfigs(XmlResourceParser wpConfigParser, String appPackage, Context baseContext) throws Resources.NotFoundException,
            PackageManager.NameNotFoundException, XmlPullParserException, IOException {

        // Stored for the later launches and getApplicationId calls made by every description this
        // config creates.
        this.baseContext = baseContext;
        targetPackage = appPackage;
        try {
            parseXML(wpConfigParser);
        } finally {
            // Runs even when parsing throws, so the parser is always closed on the way out.
            wpConfigParser.close();
        }
    }

    private void parseXML(XmlResourceParser wpConfigParser) throws XmlPullParserException, IOException {
        // After these two advances the parser must stand on the whisperplay start tag; otherwise
        // nothing is added and only an error is logged.
        wpConfigParser.next();
        // Will be the start tag of WhisperPlay
        if ((wpConfigParser.next() == XmlPullParser.START_TAG) && wpConfigParser.getName().equals("whisperplay")) {
            // Each pass handles one child of whisperplay; the loop ends at the first event that is
            // not a start tag, normally the closing tag checked below.
            while (wpConfigParser.next() == XmlPullParser.START_TAG) {
                String tag = wpConfigParser.getName();
                if (tag.equals("services")) {
                    // Collects service children until the services end tag, or until a start tag
                    // with another name ends the loop.
                    while ((wpConfigParser.next() == XmlPullParser.START_TAG) && wpConfigParser.getName().equals("service")) {
                        ServiceDescription service = parseServiceTag(wpConfigParser);
                        // A null result means the service had no sid, so it is left out of the
                        // list.
                        if (service != null) {
                            services.add(service);
                        }
                    }
                }
                else if (tag.equals("dial")) {
                    while ((wpConfigParser.next() == XmlPullParser.START_TAG) && wpConfigParser.getName().equals("application")) {
                        DialApplicationDescription dialService = parseDialServiceTag(wpConfigParser);
                        if (dialService != null) {
                            dialServices.add(dialService);
                        }
                    }
                }
                else {
                    // skipTag consumes the unknown element and its content, so the next advance
                    // reaches its next sibling.
                    Log.error(TAG, "Invalid Whisperplay XML, skipping " + tag + " tag");
                    skipTag(wpConfigParser);
                }
            }
            // Both outcomes close the parser; they differ only in whether an error is logged.
            if ((wpConfigParser.getEventType() == XmlPullParser.END_TAG) && wpConfigParser.getName().equals("whisperplay")) {
                wpConfigParser.close();
            }
            else {
                Log.error(TAG, "Invalid Whisperplay XML, aborting");
                wpConfigParser.close();
            }
        }
        else {
            Log.error(TAG, "Invalid Whisperplay XML, aborting");
        }
    }

    private DialApplicationDescription parseDialServiceTag(XmlResourceParser wpConfigParser) throws XmlPullParserException,
            IOException {
        DialApplicationDescription serviceDescription = new DialApplicationDescription();

        // nextText leaves the parser on the child's end tag, so each next() here moves to the
        // following sibling or to the application end tag.
        while (wpConfigParser.next() == XmlPullParser.START_TAG) {
            String tag = wpConfigParser.getName();
            if (tag.equals("dialid")) {
                serviceDescription.dialId = wpConfigParser.nextText();
            }
            else if (tag.equals("startAction")) {
                serviceDescription.action = wpConfigParser.nextText();
            }
            else if (tag.equals("optionalInfo")) {
                serviceDescription.info = wpConfigParser.nextText();
            }
            else {
                Log.error(TAG, "Imparseable Tag " + tag);
                skipTag(wpConfigParser);
            }
        }
        // A dialid that is missing or empty causes the entry to be dropped, unlike sid below,
        // which is checked only for null.
        if (StringUtil.isEmpty(serviceDescription.dialId)) {
            Log.error(TAG, "Invalid Whisperplay XML, Dial application name must be specified");
            serviceDescription = null;
        }
        return serviceDescription;
    }

    private ServiceDescription parseServiceTag(XmlResourceParser wpConfigParser) throws XmlPullParserException, IOException {
        ServiceDescription serviceDescription = new ServiceDescription();

        while (wpConfigParser.next() == XmlPullParser.START_TAG) {
            String tag = wpConfigParser.getName();
            if (tag.equals("sid")) {
                serviceDescription.sid = wpConfigParser.nextText();
            }
            else if (tag.equals("accessLevel")) {
                // The singular tag holds one value, while the plural accessLevels container below
                // reads every child's text without checking the child's tag name.
                AccessLevel accessLevel = findByName(AccessLevel.class, wpConfigParser.nextText());
                if (accessLevel == null) {
                    Log.error(TAG, "Invalid Whisperplay XML, Access Level Not Parsed");
                }
                else {
                    serviceDescription.accessLevels.add(accessLevel);
                }
            }
            else if (tag.equals("accessLevels")) {
                while (wpConfigParser.next() == XmlPullParser.START_TAG) {
                    AccessLevel accessLevel = findByName(AccessLevel.class, wpConfigParser.nextText());
                    if (accessLevel == null) {
                        Log.error(TAG, "Invalid Whisperplay XML, Access Level Not Parsed");
                    }
                    else {
                        serviceDescription.accessLevels.add(accessLevel);
                    }
                }
            }
            else if (tag.equals("security")) {
                Security security = findByName(Security.class, wpConfigParser.nextText());
                if (security == null) {
                    Log.error(TAG, "Invalid Whisperplay XML, Security Level Not Parsed");
                }
                else {
                    serviceDescription.security.add(security);
                }
            }
            else if (tag.equals("securities")) {
                while (wpConfigParser.next() == XmlPullParser.START_TAG) {
                    Security security = findByName(Security.class, wpConfigParser.nextText());
                    if (security == null) {
                        Log.error(TAG, "Invalid Whisperplay XML, Security Level Not Parsed");
                    }
                    else {
                        serviceDescription.security.add(security);
                    }
                }
            }
            else if (tag.equals("startAction")) {
                serviceDescription.action = wpConfigParser.nextText();
            }
            else if (tag.equals("startService")) {
                serviceDescription.service = wpConfigParser.nextText();
            }
            else if (tag.equals("flags")) {
                // Flags are accepted only in plural form, and each child's text is matched against
                // the Flags constants.
                while (wpConfigParser.next() == XmlPullParser.START_TAG) {
                    Flags flag = findByName(Flags.class, wpConfigParser.nextText());
                    if (flag == null) {
                        Log.error(TAG, "Invalid Whisperplay XML, Security Level Not Parsed");
                    }
                    else {
                        serviceDescription.flags.add(flag);
                    }
                }
            }
            else {
                Log.error(TAG, "Imparseable Tag " + tag);
                skipTag(wpConfigParser);
            }
        }
        // Only a missing sid is rejected: an empty sid element yields "" from nextText, and that
        // entry is kept.
        if (serviceDescription.sid == null) {
            Log.error(TAG, "Invalid Whisperplay XML, Service ID must be specified");
            serviceDescription = null;
        }
        return serviceDescription;
    }

    /**
     * Moves the parser from the start tag it stands on to the matching end tag, past any content.
     */
    private static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Depth counts open elements: for <a><b/></a>, starting on a gives 1, b's start gives 2,
        // b's end gives 1, and a's end gives 0, leaving the parser on a's end tag.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            }
            else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    private static <E extends Enum<E>> E findByName(Class<E> type, String name) {
        try {
            // Surrounding whitespace is trimmed but case must match exactly; a name with no
            // matching constant returns null, which callers log and skip.
            return Enum.valueOf(type, name.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
