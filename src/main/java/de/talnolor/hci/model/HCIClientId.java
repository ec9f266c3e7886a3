/*
 * Client id enum; VAO is its only constant.
 */
package de.talnolor.hci.model;

public enum HCIClientId {
	VAO;
}
