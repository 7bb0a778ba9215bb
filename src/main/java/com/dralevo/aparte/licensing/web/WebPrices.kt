/*
 * Builds the web store's fixed three-plan catalogue, pricing in BRL when the region is Brazil and
 * in USD otherwise. The region normally comes from region(). Yearly and monthly share one two-week
 * free trial, while lifetime has no trial and is never eligible.
 */
package com.dralevo.aparte.licensing.web

import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.licensing.IntroOffer
import com.dralevo.aparte.licensing.OfferMode
import com.dralevo.aparte.licensing.PeriodUnit
import com.dralevo.aparte.licensing.PlanId
import com.dralevo.aparte.licensing.StorePeriod
import com.dralevo.aparte.licensing.StoreProduct
import java.util.Locale

/**
 * Fixed price table for the web store, which has no store to ask for prices.
 */
internal object WebPrices {

    /**
     * Uppercased with Locale.ROOT, so the check in products does not depend on the device's casing
     * rules.
     */
    fun region(): String = Locale.getDefault().country.uppercase(Locale.ROOT)

    /**
     * One product per plan, priced in BRL for Brazil and in USD everywhere else.
     */
    fun products(region: String, eligible: Boolean): List<StoreProduct> {
        // Both "br" and "BR" select Brazilian pricing; any other code gets USD.
        val brazil = region.uppercase(Locale.ROOT) == BRAZIL
        val currency = if (brazil) "BRL" else "USD"
        // One trial period of two weeks, shown as a zero price in the chosen currency.
        val trial = IntroOffer(
            OfferMode.FREE_TRIAL,
            if (brazil) "R\$ 0,00" else "\$0.00",
            StorePeriod(PeriodUnit.WEEK, 2),
            1,
        )

        // The yearly third price matches the amount divided by 12: 119.90 / 12 ≈ 9.99 and 39.99 /
        // 12 ≈ 3.33.
        return listOf(
            StoreProduct(
                PlanId.YEARLY, Language.pick("Anual", "Yearly"),

                if (brazil) "R\$ 119,90" else "\$39.99", if (brazil) 119.90 else 39.99, currency,

                if (brazil) "R\$ 9,99" else "\$3.33", StorePeriod(PeriodUnit.YEAR, 1), trial, eligible,
            ),
            StoreProduct(
                PlanId.MONTHLY, Language.pick("Mensal", "Monthly"),
                if (brazil) "R\$ 14,90" else "\$4.99", if (brazil) 14.90 else 4.99, currency,
                null, StorePeriod(PeriodUnit.MONTH, 1), trial, eligible,
            ),
            StoreProduct(
                PlanId.LIFETIME, Language.pick("Vitalícia", "Lifetime"),
                if (brazil) "R\$ 299,90" else "\$99.99", if (brazil) 299.90 else 99.99, currency,
                null, null, null, false,
            ),
        )
    }

    /**
     * Already uppercase, to match the uppercased region.
     */
    const val BRAZIL = "BR"
}
