/*
 * Serializable data-limit option: a numeric id and value with a string unit and a description.
 */
package no.talrimex.faktura.data.mobiledataroamingcutoff;

import java.io.Serializable;

public class Limit implements Serializable {

  public int id;
  public int value;
  public String unit;

  public String description;
}
