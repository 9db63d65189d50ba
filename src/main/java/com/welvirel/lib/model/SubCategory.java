/*
 * Adds nothing to CateObj; Gson maps it through the inherited fields.
 */
package com.welvirel.lib.model;

public class SubCategory extends CateObj
{
}
