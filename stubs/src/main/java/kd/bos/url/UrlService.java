/*
 * Stand-in for the host platform's URL service: the domain and context of this server, from the
 * system property hrcc.domain.url (default http://localhost:8080/ierp).
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("hrcc.domain.url", "http://localhost:8080/ierp");
    }
}
