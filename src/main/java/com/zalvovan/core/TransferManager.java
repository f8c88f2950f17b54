/*
 * Keeps one lazily created map from kit name to ITransfer. addTransfer fills it, and getTransfer
 * reads it, giving null for an unknown name.
 */
package com.zalvovan.core;

import com.zalvovan.plugin.ITransfer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The kits that Transfer.send can reach, by kit name.
 */
public class TransferManager {
    private static class TransferManagerHolder {
        static final TransferManager instance = new TransferManager();
    }

    private final Map<String, ITransfer> transfers = new ConcurrentHashMap<String, ITransfer>();

    public static TransferManager getInstance() {
        return TransferManagerHolder.instance;
    }

    private TransferManager() {}

    public void addTransfer(ITransfer transfer) {
        // A second kit with the same name replaces the first. ConcurrentHashMap throws
        // NullPointerException if the kit's name is null.
        transfers.put(transfer.getKitName(), transfer);
    }

    public ITransfer getTransfer(String kitName) {
        return transfers.get(kitName);
    }
}
