/*
 * Builds a server URL from configuration entries that share a key prefix. The prefixed server and
 * document entries form the base, with the suffix appended to the document, and device info is
 * added. Then the indexed values are added as parameters. Callers can add further parameters,
 * toggle the builder and read the finished URL.
 */
package de.talnolor.main;

import de.talnolor.framework.TalnolorContext;

/**
 * Builds a server URL from the configuration entries sharing a key prefix
 */
public class ServerUrlConfig {
    private TalnolorContext context;
    private String keyPrefix;
    private UrlBuilder urlBuilder;

    ServerUrlConfig(TalnolorContext context, String keyPrefix, String documentSuffix) {
        this.context = context;
        this.keyPrefix = keyPrefix;
        urlBuilder = new UrlBuilder(context.getMainContext().getValue(keyPrefix + "SERVER"),
                context.getMainContext().getValue(keyPrefix + "DOCUMENT") + documentSuffix);
        urlBuilder.addDeviceInfo(context);
        loadValues();
    }

    private void loadValues() {
        // With prefix "P_", the values P_VAL_0, P_VAL_1 and so on are read until the first missing
        // index. Each is sent under the parameter name stored at the matching P_KEY_ index.
        for (int i = 0; context.getMainContext().hasKey(keyPrefix + "VAL_" + i); i++) {
            setParameter("" + i, context.getMainContext().getValue(keyPrefix + "VAL_" + i));
        }
    }

    /**
     * key is an index suffix, not a parameter name; the real name is looked up under the prefix
     * plus "KEY_" plus key.
     */
    public void setParameter(String key, String value) {
        urlBuilder.addParam(context.getMainContext().getValue(keyPrefix + "KEY_" + key), value);
    }

    /**
     * Returns whether the underlying URL builder is enabled
     */
    public boolean isReady() {
        return urlBuilder.isEnabled();
    }

    public String getUrl() {
        return urlBuilder.buildUrl();
    }

    public void setEnabled(boolean enabled) {
        urlBuilder.setEnabled(enabled);
    }
}
