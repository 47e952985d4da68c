/*
 * Single-method callback for one typed value, usable as a lambda.
 */
package com.altero.pugpig.util;

/**
 * A task that takes one argument
 */
public interface RunnableWith<T> {
	void run(T t);
}
