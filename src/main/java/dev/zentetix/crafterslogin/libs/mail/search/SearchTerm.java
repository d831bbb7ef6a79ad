/*
 * Base type for serializable predicates that each decide whether a given mail message satisfies a
 * search condition.
 */
package dev.zentetix.crafterslogin.libs.mail.search;

import dev.zentetix.crafterslogin.libs.mail.Message;

import java.io.Serializable;

public abstract class SearchTerm implements Serializable{

    private static final long serialVersionUID = -6652358452205992789L;

    public abstract boolean match(Message msg);

}
