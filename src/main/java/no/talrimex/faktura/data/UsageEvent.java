/*
 * Holds one usage event: date, amount, event text and duration, each nullable because each is a
 * boxed or reference type.
 */
package no.talrimex.faktura.data;

import java.util.Calendar;

public class UsageEvent {

    public Calendar date;
    public Double amount;
    public String event;
    public Integer duration;
}
