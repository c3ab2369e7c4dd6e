package com.mg.framework.talnelio.model;

/** Application for the tests until the app's own application class is in the build. */
public class TestWeatherApplication extends WeatherApplication {
}
