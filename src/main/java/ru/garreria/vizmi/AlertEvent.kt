package ru.garreria.vizmi

/** События, о которых можно предупреждать. */
enum class AlertEvent {
    NEW_ORDER,            // водитель: новая заявка
    PAX_MESSAGE,          // водитель: сообщение от пассажира
    CALLBACK,             // водитель: пассажир просит перезвонить
    DRIVER_MESSAGE,       // пассажир: сообщение от водителя
    DRIVER_CALL,          // пассажир: водитель просит звонок
    CAR_ARRIVED           // пассажир: машина подъехала
}
