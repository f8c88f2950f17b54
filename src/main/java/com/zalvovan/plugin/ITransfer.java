package com.zalvovan.plugin;

/**
 * A kit that Transfer.send can deliver messages to, by its kit name.
 */
public interface ITransfer {
    String getKitName();

    void onReceived(Transfer.TransferMessage message);
}
