/*
 * Validators for configuration values, each judging a single value through isValid.
 */
package com.hp.magellan.util;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.misc.Validator;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.Subnet;
import com.hp.util.ip.TcpUdpPort;

public class Validators {

    public static class PositiveValidator implements Validator<Integer> {
        @Override
        public boolean isValid(Integer value) {
            return value > 0;
        }
    }

    public static class DataPathIdValidator implements Validator<String> {
        @Override
        public boolean isValid(String s) {
            try {
                // Valid exactly when parsing does not throw IllegalArgumentException; the parsed
                // value is discarded.
                DataPathId.valueOf(s);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    public static class DoubleValidator implements Validator<String> {
        @Override
        public boolean isValid(String s) {
            try {
                // Accepts anything Double.valueOf parses, including "NaN", "Infinity" and "1e3".
                Double.valueOf(s);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    public static class IpAddressValidator implements Validator<String> {
        @Override
        public boolean isValid(String s) {

            try {
                // Both null and malformed text are reported as invalid instead of being thrown.
                IpAddress.valueOf(s);
                return true;
            } catch (NullPointerException e) {
                return false;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    public static class SubNetValidator implements Validator<String> {

        @Override
        public boolean isValid(String s) {
            try {
                Subnet.valueOf(s);
                return true;
            } catch (NullPointerException e) {
                return false;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    public static class TcpUdpPortValidator implements Validator<Integer> {

        @Override
        public boolean isValid(Integer i) {
            try {
                // The number is checked by parsing it as a TCP port string, so 80 becomes
                // "80/tcp". Any value TcpUdpPort rejects with IllegalArgumentException is invalid.
                TcpUdpPort.valueOf(i + "/tcp");
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }

    public static class PercentageValidator implements Validator<Integer> {
        private Integer minimum = 0;
        private Integer maximum = 100;

        public PercentageValidator() {};

        /**
         * A null bound keeps its default, so new PercentageValidator(10, null) accepts 10 to 100
         * inclusive.
         */
        public PercentageValidator(Integer minimum, Integer maximum) {
            if (minimum != null) {
                this.minimum = minimum;
            }
            if (maximum != null) {
                this.maximum = maximum;
            }
        }

        @Override
        public boolean isValid(Integer value) {
            return value >= minimum && value <= maximum;
        }
    }

    public static class NotEmptyValidator implements Validator<String> {
        @Override
        public boolean isValid(String value) {
            // Only the zero-length string is rejected; a string of spaces passes.
            return !value.isEmpty();
        }
    }
}
