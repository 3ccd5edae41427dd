// Stand-in for the vendor push-service SDK's device model.
package com.AiPN;

public class AiPNDeviceModel {
    public String DID;
    public String subscribeKey;
    public int channel;

    public AiPNDeviceModel(String DID, String subscribeKey, int channel) {
        this.DID = DID;
        this.subscribeKey = subscribeKey;
        this.channel = channel;
    }
}
