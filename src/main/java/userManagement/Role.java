/*
 * Declares an empty Role class that holds no state and defines no behaviour.
 */
package userManagement;

public class Role {
}
