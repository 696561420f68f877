/*
 * Response type that adds one AnonymousReference, in data, to the base result fields.
 */
package net.brilazo.yottaincident.anonymous.api.result;

import net.brilazo.yottaincident.api.result.BaseResult;
import net.brilazo.yottaincident.model.AnonymousReference;

public class AnonymousResult extends BaseResult {
    public AnonymousReference data;
}
