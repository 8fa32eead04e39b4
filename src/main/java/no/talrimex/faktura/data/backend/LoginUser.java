/*
 * Both fields are final and set only in the constructor, so an instance cannot change after it is
 * created.
 */
package no.talrimex.faktura.data.backend;

/** Input data for user authentication */
public class LoginUser {
  public final String name;
  public final String password;

  public LoginUser(String name, String password) {
    this.name = name;
    this.password = password;
  }
}
