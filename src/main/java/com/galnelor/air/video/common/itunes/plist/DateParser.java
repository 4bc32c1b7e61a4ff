/*
 * Handles a date element, receiving the instant that PropertyListParser parsed from its text.
 */
package com.galnelor.air.video.common.itunes.plist;

import java.util.Date;

public abstract class DateParser extends Parser {

    @Override
    public boolean canHandleValueType(ValueType valueType) {
        if (valueType==ValueType.DATE) {
            return true;
        } else {
            return false;
        }
    }

    public abstract void handleDate(Date data);

}
