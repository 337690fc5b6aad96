// Stand-in for the sign-in service, which cannot be had here: it signs in whoever gives a name.
package com.belnenor.signin;

import java.util.UUID;

public final class SignInService {
    public static final class Account {
        public final String name;
        public final String id;
        public final String photoUrl;

        Account(String name, String id, String photoUrl) {
            this.name = name;
            this.id = id;
            this.photoUrl = photoUrl;
        }
    }

    private SignInService() {
    }

    /** The signed-in account for a non-blank name, with a generated id and no picture; null otherwise. */
    public static Account signIn(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        return new Account(name.trim(), UUID.randomUUID().toString(), null);
    }
}
