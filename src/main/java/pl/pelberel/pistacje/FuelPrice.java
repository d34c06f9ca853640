package pl.pelberel.pistacje;

import java.math.BigDecimal;

/**
 * Price of one fuel at a station.
 */
public class FuelPrice {
    public BigDecimal price;

    public FuelPrice(BigDecimal price) {
        this.price = price;
    }
}
