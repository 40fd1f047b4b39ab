/*
 * Makes an HttpCookie storable with Java serialization by writing its fields by hand. writeObject
 * streams the cookie's attributes in a fixed order. readObject reads them back in the same order
 * into a new cookie kept in decodedCookie. getCookie prefers that decoded copy over the cookie
 * passed to the constructor, which is null after deserialization because the field is transient.
 */
package com.drariro.sdk.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

public class SerializableHttpCookie implements Serializable {
    private static final long serialVersionUID = 0L;

    // The HttpCookie object isn't serializable so all fields must be transient
    private transient final HttpCookie cookie;
    private transient HttpCookie decodedCookie;

    public SerializableHttpCookie(HttpCookie cookie) {
        this.cookie = cookie;
    }

    /**
     * Returns the decoded cookie when there is one, so after a serialization round trip callers
     * get the rebuilt instance.
     */
    public HttpCookie getCookie() {
        HttpCookie bestCookie = cookie;
        if (decodedCookie != null) {
            bestCookie = decodedCookie;
        }
        return bestCookie;
    }

    /**
     * This order is the stored format: readObject must read the same types in the same order, and
     * adding or reordering an attribute makes previously stored data unreadable.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        HttpCookie cookie = getCookie();
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String)in.readObject();
        String value = (String)in.readObject();
        // The HttpCookie constructor throws IllegalArgumentException for an invalid or reserved
        // name, such as one starting with $, and that exception aborts deserialization.
        decodedCookie = new HttpCookie(name, value);
        decodedCookie.setComment((String) in.readObject());
        decodedCookie.setCommentURL((String) in.readObject());
        decodedCookie.setDomain((String) in.readObject());
        // The stored max-age is restored as a duration. HttpCookie measures age from its own
        // creation, so the expiry countdown starts again at deserialization.
        decodedCookie.setMaxAge(in.readLong());
        decodedCookie.setPath((String) in.readObject());
        decodedCookie.setPortlist((String) in.readObject());
        decodedCookie.setVersion(in.readInt());
        decodedCookie.setSecure(in.readBoolean());
        decodedCookie.setDiscard(in.readBoolean());
    }
}
