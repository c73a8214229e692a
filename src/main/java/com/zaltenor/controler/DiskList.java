/*
 * Pairs a partion_id with the partion_name shown in the disk list.
 */
package com.zaltenor.controler;

public class DiskList{
	int partion_id;
	String partion_name;
}
