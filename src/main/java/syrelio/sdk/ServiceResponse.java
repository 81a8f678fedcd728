/*
 * Plain mutable holder of a service call's result fields, with no behavior.
 */
package syrelio.sdk;

public class ServiceResponse {

    public String encdata;
    public Object data;
    public Boolean hasError;
    public String errorMessgae;
    public Object ruleActions;
    public int code;
    public String url;

    public String sessionID;
    public String token;
}
