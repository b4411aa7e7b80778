/*
 * Records an in-progress group swap: source group, target group and the pre-swap snapshot, all
 * required, with the backup stored through copy().
 */
package com.sylaro.alternativerealities.core;

import java.util.Objects;

public record PendingSwap(String fromGroup, String toGroup, InventorySnapshot backup) {
    public PendingSwap {
        fromGroup = Objects.requireNonNull(fromGroup, "fromGroup");
        toGroup = Objects.requireNonNull(toGroup, "toGroup");
        backup = Objects.requireNonNull(backup, "backup").copy();
    }
}
