package constants;

/**
 * jBCrypt (org.mindrot:jbcrypt) under the name the project uses.
 */
public class BCrypt extends org.mindrot.jbcrypt.BCrypt {
}
