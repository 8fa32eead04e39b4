/*
 * Serializable top-up option: an integer amount and whether it is the preselected default.
 */
package no.talrimex.faktura.data.mobiledataroamingcutoff;

import java.io.Serializable;

public class Topup implements Serializable {

  public int value;
  public boolean isDefault;
}
