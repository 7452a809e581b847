// Stand-in for the host platform: a language of the sign-in page.
package kd.bos.login.model;

public class Language {
    private final String number;
    private final String name;

    public Language(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }
}
