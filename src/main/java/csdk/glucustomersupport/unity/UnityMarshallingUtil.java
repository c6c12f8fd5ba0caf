/*
 * Adapts calls that carry their arguments as JSON strings into calls on an IGluCustomerSupport
 * instance, parsing each string with JsonUtil into a map or list first. The show methods differ
 * only in the show type constant they pass and in any option key they add to the parsed options
 * map. setMetadata reshapes custom field strings into type and value maps before forwarding.
 */
package csdk.glucustomersupport.unity;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.JsonUtil;

import java.util.Map;

public class UnityMarshallingUtil {
    // =============================Marshalling Methods===========================
    public static void login(IGluCustomerSupport gcc, String userMap)
    {
        Map<String, Object>  map   = JsonUtil.toMap(userMap);
        gcc.login(map);
    }
    public static void logout(IGluCustomerSupport gcc)
    {
        gcc.logout();
    }
    public static void queryNotificationCount(IGluCustomerSupport gcc)
    {
        gcc.queryNotificationCount();
    }

    public static void showDefault(IGluCustomerSupport gcc, String optionsMap)
    {
        gcc.show("GCC_SHOW_TYPE_DEFAULT",JsonUtil.toMap(optionsMap));
    }
    public static void showFAQs(IGluCustomerSupport gcc, String optionsMap)
    {
        gcc.show("GCC_SHOW_TYPE_FAQ",JsonUtil.toMap(optionsMap));
    }
    /**
     * The FAQ id is written into the parsed options map, so JsonUtil.toMap must return a mutable,
     * non-null map; an id supplied in the JSON under the same key is overwritten.
     */
    public static void showSingleFAQ(IGluCustomerSupport gcc, String faqId, String optionsMap)
    {
        Map<String, Object> options = JsonUtil.toMap(optionsMap);
        options.put("GCC_SHOW_OPTION_FAQ_ID",faqId);
        gcc.show("GCC_SHOW_TYPE_FAQ",options);
    }
    /**
     * Same pattern as showSingleFAQ, adding the section option key and using the FAQ show type.
     */
    public static void showFAQSection(IGluCustomerSupport gcc, String sectionId, String optionsMap)
    {
        Map<String,Object> options = JsonUtil.toMap(optionsMap);
        options.put("GCC_SHOW_OPTION_FAQ_SECTION",sectionId);
        gcc.show("GCC_SHOW_TYPE_FAQ",options);
    }
    public static void showConversation(IGluCustomerSupport gcc, String optionsMap)
    {
        gcc.show("GCC_SHOW_TYPE_CHAT",JsonUtil.toMap(optionsMap));
    }
    public static void close(IGluCustomerSupport gcc)
    {
        gcc.close();
    }
    public static void clearUserActions(IGluCustomerSupport gcc)
    {
    }
    public static void logUserAction(IGluCustomerSupport gcc, String actionsList)
    {
    }
    /**
     * Each custom field value must be a String of the form type:value; it becomes a map with type
     * and value entries stored under the same key.
     */
    public static void setMetadata(IGluCustomerSupport gcc, String metadataMap, String tagsList, String customFieldsMap)
    {
        Map<String,Object> customFields = JsonUtil.toMap(customFieldsMap);

        Map<String,Object> customFieldsMapped = GluUtil.createMap();
        for(Map.Entry<String,Object> entry : customFields.entrySet() ){
            Map<String,Object> customFieldEntry = GluUtil.createMap();

            // Values come as "type:value"
            String stringValue = (String)entry.getValue();
            // The limit of 2 splits at the first colon only: text:a:b gives type text and value
            // a:b, while a value with no colon yields one part and is skipped.
            String[] split = stringValue.split(":",2);
            if( split.length != 2 )
                continue;

            String type   = split[0];
            String value  = split[1];
            customFieldEntry.put("type",type);
            customFieldEntry.put("value",value);

            customFieldsMapped.put(entry.getKey(),customFieldEntry);
        }

        // Metadata and tags pass through as parsed; only the custom fields are reshaped.
        gcc.setMetadata(JsonUtil.toMap(metadataMap), JsonUtil.toList(tagsList), customFieldsMapped);
    }
    public static void setLanguageCode(IGluCustomerSupport gcc, String langCode)
    {
        gcc.setLanguageCode(langCode);
    }
}
