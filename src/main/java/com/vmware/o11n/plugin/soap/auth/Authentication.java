package com.vmware.o11n.plugin.soap.auth;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Base for all SOAP host authentication modes. The type is never empty, the session mode may be
 * null, and each subclass defines its raw property layout.
 */
public abstract class Authentication implements Serializable, Cloneable {

        private static final long serialVersionUID = 6176475253741907831L;

        /**
         * This mode enables a SOAP Host to create a single shared HTTP connection accross several usersessions. The
         * identification of the SOAP Host does not include the username of the user.
         */
        public static final String SESSION_SHARED = "Shared Session";

        /**
         * This mode causes the SOAP Host to create an HTTP connection based also on the username of the user. Each user
         * will have his own HTTP session.
         */
        public static final String SESSION_PER_USER = "Per User Session";

        private final String type;

        private final String sessionMode;

        /**
         * All AuthenticationTypes that require no persistant data share this Object.
         */
        public static final Authentication NONE = new NoneAuthentication();

        /**
         * Creates a new {@link Authentication} with the given type where no session information is available
         * 
         * @param type
         *            The type for this {@link Authentication}
         */
        protected Authentication(String type) {
                // Throws IllegalArgumentException for a null or empty type. The session mode stays
                // null here, so toString leaves it out.
                Validate.notEmpty(type);
                this.type = type;
                this.sessionMode = null;
        }

        /**
         * Creates a new {@link Authentication} with the given type and a sessionMode
         * 
         * @param type
         *            The type for this {@link Authentication}
         * @param sessionMode
         *            The sessionMode for this {@link Authentication}
         */
        protected Authentication(String type, String sessionMode) {
                Validate.notEmpty(type);
                // A session mode given here may not be null or empty. Only the one-argument
                // constructor yields a null mode.
                Validate.notEmpty(sessionMode);
                this.type = type;
                this.sessionMode = sessionMode;
        }

        /**
         * Returns the type of Authentication
         */
        public String getType() {
                return type;
        }

        /**
         * Returns the session mode
         */
        public String getSessionMode() {
                return sessionMode;
        }

        /**
         * The Authentication implementation must provide the raw (non-persisted) auth properties.
         */
        public abstract String[] getRawAuthProperties();

        /**
         * Returns the auth property at the given index. If the Authentication implementation has no property at the
         * given index, null is returned.
         */
        public String getRawAuthProperty(int index) {

                // An out-of-range index, including a negative one, yields null instead of an
                // exception. For NONE, whose array is empty, every index gives null.
                try {
                        return getRawAuthProperties()[index];
                } catch (ArrayIndexOutOfBoundsException e) {
                        return null;
                }

        }

        /**
         * Clones this Authentication object
         */
        public Authentication clone() throws CloneNotSupportedException {
                // Object.clone makes a shallow copy, so subclass fields such as the
                // EncryptedString password point to the same instance in the copy and the
                // original.
                return (Authentication) super.clone();
        }

        /**
         * {@inheritDoc}
         */
        public String toString() {
                // The session mode part is appended only when the mode is non-empty.
                return "Authentication type: " + type
                       + (StringUtils.isEmpty(sessionMode) ? "" : ", Session mode: " + sessionMode);

        }

}
