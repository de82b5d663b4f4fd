// Stand-in for the server SDK's id generator factory: hands out generators of random UUID strings.
package com.vmware.o11n.model.loader.project;

import java.util.UUID;

public final class UUIDGeneratorFactory {

    private UUIDGeneratorFactory() {
    }

    public static UUIDGenerator createUUIDGenerator() {
        return new UUIDGenerator();
    }

    public static final class UUIDGenerator {

        private UUIDGenerator() {
        }

        /**
         * A new random UUID on every call, e.g. "3f2b...-...".
         */
        public String createUUID() throws UUIDGenerationException {
            try {
                return UUID.randomUUID().toString();
            } catch (RuntimeException e) {
                // the secure random source is not available
                throw new UUIDGenerationException("Cannot create a UUID: " + e.getMessage(), e);
            }
        }
    }
}
