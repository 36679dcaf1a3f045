/*
 * Implemented by items that each return their text through getWheelText.
 */
package com.smart.irecorder.view.weight;

public interface IWheelEntity {

    String getWheelText();
    
}
