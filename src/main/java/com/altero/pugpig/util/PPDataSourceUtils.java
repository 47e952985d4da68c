/*
 * Compares the exact runtime class, so null or a plain DocumentDataSource gives false and any
 * subclass gives true.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentDataSource;

public class PPDataSourceUtils {
	/**
	 * @return {@code true} for a data source of a subclass of {@link DocumentDataSource}
	 */
	public static boolean isCustomDataSource(DocumentDataSource dataSource) {
		return dataSource != null && dataSource.getClass() != DocumentDataSource.class;
	}
}
