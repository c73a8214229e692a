/*
 * Holds one entry's file_name and the file_type that picks its icon and highlighting.
 */
package com.zaltenor.controler;

public class FileList{
	String file_name;
	byte   file_type;
}
