package com.zalvovan.plugin;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.core.TransferManager;

/**
 * Messages between kits: send hands a message to the kit registered under its receiver name.
 */
public class Transfer {

    public static class TransferMessage {
        public String sender;
        public String receiver;
        public String action;
        public int requestCode;
        public Bundle requestParams;
        public int resultCode;
        public Bundle resultData;
    }

    /**
     * Returns 0 when the receiver kit got the message; 1 for no message, 2 for no receiver name,
     * 3 when no kit of that name is registered.
     */
    public static int send(TransferMessage message) {
        if (message == null) {
            return 1;
        }
        if (TextUtils.isEmpty(message.receiver)) {
            return 2;
        }
        ITransfer kit = TransferManager.getInstance().getTransfer(message.receiver);
        if (kit == null) {
            return 3;
        }
        kit.onReceived(message);
        return 0;
    }
}
