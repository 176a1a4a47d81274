/*
 * Holds the installation id, hub name and connection string returned by registration. From them it
 * derives the installation URL, and the key name and key used to sign requests to that URL.
 */
package com.galrotia.nlstore.module.mindbox;

import java.io.Serializable;

public class MindboxRegisterResponse implements Serializable {
    public final String hubName;
    public final String installationId;
    public final String connectionString;

    public MindboxRegisterResponse(String deviceId, String hubName, String connectionString){
        installationId = deviceId;
        this.hubName = hubName;
        this.connectionString = connectionString;
    }

    @Override
    public String toString() {
        // the connection string carries the shared access key, so it is not printed
        return "MindboxRegisterResponse { "
                + "installationId: " + installationId
                + "; hubName: " + hubName
                + "; connectionString: " + (connectionString == null ? null : "***")
                + " }";
    }

    /**
     * Takes the text between the first "://" and the next dot. With no "://" it starts at index 0,
     * and with no dot after the start the result is empty.
     */
    private String getNamespace() {
        int start = connectionString.indexOf("://");
        if (start < 0) start = 0; else start += 3;
        int end = connectionString.indexOf('.', start);
        if (end < 0) end = start;
        return connectionString.substring(start, end);
    }
    String getSharedAccessKeyName() {
        // Matching on "SharedAccessKeyName=" with its equals sign keeps this apart from the key
        // entry, which the next method finds by "SharedAccessKey=". Each returns null when the
        // string has no such part.
        for (String part : connectionString.split(";")) if (part.contains("SharedAccessKeyName=")) return part.replace("SharedAccessKeyName=", "");
        return null;
    }
    String getSharedAccessKey() {
        for (String part : connectionString.split(";")) if (part.contains("SharedAccessKey=")) return part.replace("SharedAccessKey=", "");
        return null;
    }

    String azure_url() {
        return "https://" + getNamespace() + ".servicebus.windows.net/" + hubName + "/installations/" + installationId +"?api-version=2015-01";
    }
}
