// Stand-in for the workflow server's user credentials: the username and password a client logs in with.
package ch.dunes.util;

public class UserToken {

    private final String username;
    private final String password;

    public UserToken(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
