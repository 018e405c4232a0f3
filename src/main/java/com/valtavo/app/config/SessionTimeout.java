/*
 * Returns 300000 when ApiRepository reports active, otherwise 30000.
 */
package com.valtavo.app.config;

import com.valtavo.app.retrofit.api.ApiRepository;

public class SessionTimeout {
	public static int getTimeout() {
		if (ApiRepository.isActive())
			return 300000;
		else return 30000;
	}
}
