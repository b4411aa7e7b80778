/*
 * Holds the mod's id and display name plus three serializable value classes that describe
 * persisted player state. SaveBlob groups three maps keyed by player UUID: string-keyed snapshots,
 * one PendingSwap each, and a set of strings per player. PendingSwap records a move from one group
 * name to another together with a backup PersistedSnapshot. PersistedSnapshot keeps inventory
 * sections as lists of encoded strings, accessory slots in the same map shape that
 * AccessoryStateSupport.capture returns, and three experience values. Each constructor stores the
 * given collections by reference, so later changes to those collections show through the final
 * fields.
 */
package com.sylaro.alternativerealities;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AlternativeRealities {
    public static final String MOD_ID = "alternative_realities";
    public static final String MOD_NAME = "Alternative Realities";

    private AlternativeRealities() {
    }

    public static final class SaveBlob implements Serializable {
        /**
         * Java serialization checks this id on read, so changing it makes blobs written before the
         * change fail with InvalidClassException.
         */
        @Serial
        private static final long serialVersionUID = -5611962003823703568L;

        public final Map<UUID, Map<String, PersistedSnapshot>> saved;
        public final Map<UUID, PendingSwap> pending;
        public final Map<UUID, Set<String>> visited;

        public SaveBlob(
                Map<UUID, Map<String, PersistedSnapshot>> saved,
                Map<UUID, PendingSwap> pending,
                Map<UUID, Set<String>> visited
        ) {
            this.saved = saved;
            this.pending = pending;
            this.visited = visited;
        }
    }

    public static final class PendingSwap implements Serializable {
        /**
         * Kept fixed so serialized swaps stay readable; PendingSwap objects are also written
         * inside SaveBlob.
         */
        @Serial
        private static final long serialVersionUID = 1647903711784401166L;

        public final String fromGroup;
        public final String toGroup;
        public final PersistedSnapshot backup;

        public PendingSwap(String fromGroup, String toGroup, PersistedSnapshot backup) {
            this.fromGroup = fromGroup;
            this.toGroup = toGroup;
            this.backup = backup;
        }
    }

    public static final class PersistedSnapshot implements Serializable {
        /**
         * Changing this id breaks reading of SaveBlob and PendingSwap data, since both hold
         * PersistedSnapshot instances.
         */
        @Serial
        private static final long serialVersionUID = 4883245549500494818L;

        public final List<String> items;
        public final List<String> armor;
        public final List<String> offhand;
        public final List<String> ender;
        public final Map<String, List<String>> curios;
        public final int xpTotal;
        public final int xpLevel;
        public final float xpProgress;

        public PersistedSnapshot(
                List<String> items,
                List<String> armor,
                List<String> offhand,
                List<String> ender,
                Map<String, List<String>> curios,
                int xpTotal,
                int xpLevel,
                float xpProgress
        ) {
            this.items = items;
            this.armor = armor;
            this.offhand = offhand;
            this.ender = ender;
            this.curios = curios;
            this.xpTotal = xpTotal;
            this.xpLevel = xpLevel;
            this.xpProgress = xpProgress;
        }
    }
}
