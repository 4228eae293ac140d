package app.di.modules

// Qualifier for the main-thread Handler
class MainHandlerQualifier
