/*
 * Lets a screen refresh its results and store a key/value setting.
 */
package de.talnolor.main;

public interface ResultHandler {
    
    public void refresh();
    
    public void putSetting(String key, String value); 
}
