package com.galrotia.nlstore.module.mindbox;

import java.io.Serializable;

/**
 * Body of the mobile-push click report. A null button key (a click on the push itself) is left
 * out of the JSON.
 */
public class ClickRequest implements Serializable {
    public final String messageUniqueKey;
    public final String buttonUniqueKey;

    /**
     * Pass null as buttonUniqueKey for a click on the push body rather than on a button.
     */
    public ClickRequest(String messageUniqueKey, String buttonUniqueKey) {
        this.messageUniqueKey = messageUniqueKey;
        this.buttonUniqueKey = buttonUniqueKey;
    }
}
