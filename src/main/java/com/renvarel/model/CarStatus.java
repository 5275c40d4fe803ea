/*
 * Plain holder of an image int, a name and a status that starts at 0.
 */
package com.renvarel.model;

public class CarStatus {
	public int img;
	public String name;
	public int status = 0;
	public CarStatus(){}
}
