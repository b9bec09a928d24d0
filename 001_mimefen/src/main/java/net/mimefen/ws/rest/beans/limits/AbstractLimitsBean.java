package net.mimefen.ws.rest.beans.limits;

/**
 * Abstract implementation of {@link LimitsBean}.
 *
 */
public abstract class AbstractLimitsBean implements LimitsBean {

}
