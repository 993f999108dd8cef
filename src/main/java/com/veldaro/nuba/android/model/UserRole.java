/*
 * Three roles, each keyed by its name text, which valueOfRoleName looks up.
 */
package com.veldaro.nuba.android.model;

public enum UserRole {
    REPORTER("REPORTER"),
    USER("USER"),
    ADMIN("ADMIN");


    private final String name;

    private UserRole(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches exact, case-sensitive text, so "admin" or null matches nothing and throws
     * IllegalArgumentException.
     */
    public static UserRole valueOfRoleName(String roleName) {
        for (UserRole role : UserRole.values()) {
            if (role.name.equals(roleName)) {
                return role;
            }
        }
        throw new IllegalArgumentException("No role with name " + roleName + " exists.");
    }
}
