package com.belbelio.libs.auth;

public class Token {

    private String _asString;

    /**
     * Package-private, so outside code gets tokens only through TokenManager.
     */
    Token(String asString) {
        _asString = asString;
    }
    
    public String asString() {
        return _asString;
    }
    
    public String toString() {
        return "Token: " + asString();
    }
}
