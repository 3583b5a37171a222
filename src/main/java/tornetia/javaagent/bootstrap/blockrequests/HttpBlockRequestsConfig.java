/*
 * One block rule: a compiled path pattern and an HTTP method, where a null method becomes "*" for
 * any method. The String constructor converts route templates such as /users/{id} or /users/:id
 * into the regex /users/([^/]+).
 */
package tornetia.javaagent.bootstrap.blockrequests;

import java.util.Objects;
import java.util.regex.Pattern;

public class HttpBlockRequestsConfig {
    private Pattern path;
    private String method;

    public HttpBlockRequestsConfig(String path, String method) {
        this.path = SamplingHelper.updateRegexPath(path);
        this.method = Objects.requireNonNullElse(method, "*");
    }

    public HttpBlockRequestsConfig(Pattern path, String method) {
        this.path = path;
        this.method = Objects.requireNonNullElse(method, "*");
    }

    public Pattern getPath() {
        return path;
    }

    public void setPath(Pattern path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
