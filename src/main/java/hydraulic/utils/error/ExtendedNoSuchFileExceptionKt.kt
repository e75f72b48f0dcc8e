package hydraulic.utils.error
