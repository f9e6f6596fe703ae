/*
 * Declares an empty public class that has no fields or methods.
 */
package com.galvotro.droid.news9;

@SuppressWarnings("unused")
public class DataBindingTriggerClass
{
}
