/*
 * Answers banner questions about the user's expenses by counting them through the injected
 * ExpensesDataService. The account, network, user and flag services are held as public injected
 * fields, but these two methods do not read them.
 */
package com.sytanix.util;

import com.sytanix.auth.User;
import com.sytanix.dataservices.os.FlagHolder;
import com.sytanix.dataservices.os.NetworkInfoDataService;
import com.sytanix.dataservices.sql.AccountInfoDataService;
import com.sytanix.dataservices.sql.ExpensesDataService;

import javax.inject.Inject;

public class BannerStatusDataService {

    @Inject
    public ExpensesDataService expensesDataService;

    @Inject
    public AccountInfoDataService accountInfoDataService;

    @Inject
    public NetworkInfoDataService networkInfoDataService;

    @Inject
    public User user;

    @Inject
    public FlagHolder maintenanceModeDataService;

    public final boolean hasNoActiveExpenses() {
        // Passes true to countExpenses, while hasNoExpenses passes false. The two checks differ
        // only in that flag.
        if (expensesDataService.countExpenses(true) == 0) {
            return true;
        } else {
            return false;
        }
    }


    public final boolean hasNoExpenses() {
        if (expensesDataService.countExpenses(false) == 0) {
            return true;
        } else {
            return false;
        }
    }


}
