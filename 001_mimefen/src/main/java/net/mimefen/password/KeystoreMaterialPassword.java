/*
 * Text password material for a keystore; it behaves exactly like its parent.
 */
package net.mimefen.password;

import java.io.Serializable;

public class KeystoreMaterialPassword extends TextMaterialPassword implements Serializable {

}
